/*
 * Moves or copies media items into a folder and carries a batch from the user's selection through
 * permission prompts, per-file transfer, library indexing and an undo receipt. A UI batch goes
 * startMove, then moveToAlbum, which prepares on IO, then a write-access request, then beginMove.
 * For copies, and for moves off Android 10, beginMove hands a separate worker instance to
 * MoveQueue; Android 10 moves run here through continueMove. Each file first passes conflict
 * resolution, then a MediaStore relocation, a direct rename or copy, a document-tree copy or a
 * pending MediaStore insert, and is verified before its source is removed. finishTransfer then
 * offers the undo entries, once per batch.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.main.App
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.ui.edit.VerifiedMediaOverwrite
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AutoOrganizeHistory
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DirectMoveNames
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaIdentity
import app.iso.gk.utils.MediaItemsCache
import app.iso.gk.utils.MirrorMoveConsent
import app.iso.gk.utils.MoveFileNames
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.MovePaths
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.RecycleFileExtras
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.ScanTransferScope
import app.iso.gk.utils.SingleEvent
import app.iso.gk.utils.SystemMoveDraft
import app.iso.gk.utils.TransferAutomation
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.TransferConflictPreferences
import app.iso.gk.utils.TransferConflicts
import app.iso.gk.utils.TransferExecution
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.VerifiedFileCopy
import app.iso.gk.utils.currentMediaLocation
import app.iso.gk.utils.hasAllFilesAccess
import app.iso.gk.utils.readMediaMetadata
import app.iso.gk.utils.remapVisibilityAfterMutation
import java.io.File
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * Moves or copies the selected media items into an album's folder.
 */
@HiltViewModel
class MoveMediaViewModel @Inject constructor(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {

    /**
     * True only while a non-empty selection waits for a destination; clearPendingMove resets it
     * with postValue, so that reset may run off the main thread.
     */
    private val moveModeMLD = MutableLiveData(false)
    val moveMode: LiveData<Boolean> = moveModeMLD

    /**
     * Carries the system prompt's IntentSender when writing needs user approval, either from
     * requestWriteAccess or from a RecoverableSecurityException caught while moving on Android 10.
     */
    private val permissionForMoveMLD = MutableLiveData<SingleEvent<IntentSender>>()
    internal val permissionForMove: LiveData<SingleEvent<IntentSender>> = permissionForMoveMLD

    /** One-shot move results for the UI. */
    private val moveEventMLD = MutableLiveData<SingleEvent<MoveMediaEvent>>()
    /**
     * Events are wrapped in SingleEvent so each result (Complete, Error, Canceled, Queued,
     * AlreadyInDestination) reaches the observer as one delivery, not as sticky state.
     */
    internal val moveEvent: LiveData<SingleEvent<MoveMediaEvent>> = moveEventMLD

    private val folderPermissionMLD = MutableLiveData<SingleEvent<Uri>>()
    internal val permissionForMoveFolder: LiveData<SingleEvent<Uri>> = folderPermissionMLD

    // When set, the source is kept after its destination has been overwritten.
    var copyOnly = false
        /**
         * Only this class sets it. startMove assigns it per selection, and worker instances get a
         * copy of the caller's value before they run.
         */
        internal set

    /** Where the current move was started. */
    var moveOrigin: MoveOrigin = MoveOrigin.Library

    /** Ids of the items being moved. */
    var movingItemIds: Set<Long> = emptySet()
        /**
         * Set from the prepared move and passed to MoveQueue.enqueue as the media ids of the
         * queued request.
         */
        private set

    /**
     * The raw selection given to startMove. pendingMoveItems holds the prepared subset that still
     * has to be moved.
     */
    private var pendingItems: List<MediaItemObj> = emptyList()

    /**
     * Counts the selection from startMove, not the prepared items, so items already in the
     * destination are still included.
     */
    val selectedItemCount: Int
        get() = pendingItems.size

    /** Items left to move into the pending target folder. */
    internal var pendingMoveItems: List<MediaItemObj> = emptyList()
    /**
     * Album label used in logs, notifications and the completion receipt. In organizer runs it is
     * the destination folder's last segment.
     */
    internal var pendingAlbumName: String = ""
    /**
     * Absolute folder path that files go into unless destinationFolders maps a source folder
     * elsewhere. A blank value stops continueMove.
     */
    internal var pendingTargetFolderPath: String = ""

    /**
     * Moved count carried across a permission pause. moveItemsAfterScan starts its count from it,
     * and the Android 10 security path stores it before returning -1.
     */
    internal var progressMoved = 0
    /**
     * Number of items in the batch. beginMove's queued block compares it with the moved and
     * skipped counts to report failures.
     */
    internal var progressTotal = 0

    // Id of the transfer progress job for this batch; conflict requests,
    // verification and cancellation report to it.
    internal var transferProgressId = 0L

    /**
     * Scope from preparation that beginMove passes to MoveQueue as the blocked scope; while it is
     * null the enqueue step fails and an Error event is sent.
     */
    private var preparedScope: ScanTransferScope? = null

    /**
     * Holds the latest preparation or permission coroutine. Most entry points cancel the previous
     * one before starting theirs.
     */
    private var preparation: Job? = null

    /** Bulk source-folder organization state. */
    internal var batchIndexPaths: LinkedHashSet<String>? = null
    /**
     * Non-null only inside moveItems. Pairs of original and provisional destination are held back
     * here so finishBatchIndexing can record them after one bulk scan, instead of scanning per
     * file.
     */
    internal var batchMoved: MutableList<Pair<MediaItemObj, MediaItemObj>>? = null
    // Optional progress reporter: moved count, skipped count and a message.
    internal var organizerProgress: ((done: Int, failed: Int, message: String) -> Unit)? = null
    /**
     * Called with the current source path before a file is transferred and with the destination
     * path after it succeeds; the second argument is the destination folder.
     */
    internal var organizerCurrentFile: ((fileName: String, detail: String) -> Unit)? = null
    /**
     * Set by moveMediaStoreItem when a path-guarded update touched no rows. moveMatchedFile then
     * stops, because the source is no longer where it matched.
     */
    private var organizerSourceChanged = false
    /**
     * Checked before each file. When it returns false the transfer is cancelled and the loop stops
     * at the next shouldStop check.
     */
    private var organizerAllowed: (() -> Boolean)? = null
    /**
     * Lets organizer runs started in the foreground show mirror-consent prompts; UI moves with no
     * organizerProgress may always prompt.
     */
    private var organizerMayPrompt = false
    // Set for organiser batches; when present, a MediaStore source is
    // deleted through its data path.
    private var organizerSourceAllowed: ((MediaItemObj) -> Boolean)? = null
    // Once the user chooses a conflict action with “apply to all”, every
    // subsequent destination conflict in the same batch uses the same decision.
    private var conflictPolicy: TransferConflicts.Decision? = null
    /**
     * Total bytes from preparation, given to TransferProgress.register so byte progress has a
     * denominator.
     */
    private var pendingBytes = 0L
    /**
     * Counts files left out on purpose: sources that changed after matching, and skipped
     * conflicts. Failed copies are not counted here, which is how beginMove's queued block tells
     * skips apart from failures.
     */
    internal var skippedFiles = 0
    /**
     * Items whose conflict was skipped or cancelled, returned to organizer callers in
     * OrganizerMoveResult.
     */
    private val conflictSkipped = mutableListOf<MediaItemObj>()
    /**
     * Keeps finishTransfer idempotent; startMove resets it for each new selection.
     */
    private var completionPublished = false
    /**
     * Set on the instance that performs an undo, so that its own moves record no new undo entries
     * and publish no receipt.
     */
    private var undoTransfer = false
    /**
     * Keyed by the original item id in insertion order; each entry holds the original, the
     * destination and any overwritten-destination backup for the undo receipt.
     */
    private val undoEntries = LinkedHashMap<Long, TransferCompletion.Entry>()
    // Copy of the destination bytes replaced by the current item's overwrite.
    private var overwriteBackup: File? = null
    // When set, used as the destination name instead of the source's own.
    internal var restoreName: String? = null

    /**
     * Keys in the form folder/name:size:modified for moved files that match an enabled
     * auto-organize rule; moveItems clears them at the start of each batch.
     */
    internal val manualOrganizerKeys = linkedSetOf<String>()
    /**
     * Only loaded for user moves, not for copies or organizer runs, so automatic organization
     * doesn't re-match its own output.
     */
    internal var manualOrganizerRules: List<AutoOrganizeRule> = emptyList()
    /**
     * Ids of originals that transferred; queued blocks return them and organizer results report
     * their count.
     */
    val completedMoveIds = mutableSetOf<Long>()
    /**
     * When false, organizer runs skip AutoOrganizeHistory entries while still recording moved
     * keys.
     */
    private var recordOrganizerHistory = true
    /**
     * Maps a source folder path to its own destination folder; sources with no entry go to
     * pendingTargetFolderPath.
     */
    private var destinationFolders: Map<String, String> = emptyMap()
    /**
     * Asked once per file to approve writing into a mirror destination; a refusal ends the batch
     * with sources kept.
     */
    private val mirrorMoveConsent = MirrorMoveConsent()
    /**
     * Index of the next item to try. It only advances after an item is finished or skipped, so a
     * resume after a permission prompt retries the item that raised it.
     */
    internal var nextMoveIndex = 0

    /**
     * Starts a new selection. It is refused when BackupReadOnly.allow fails, and it cancels any
     * preparation still running and resets the per-batch receipt state so the previous batch's
     * undo data can't leak into this one.
     */
    fun startMove(mediaItems: List<MediaItemObj>, copy: Boolean = false) {
        if (!BackupReadOnly.allow(getApplication())) return
        preparation?.cancel()
        copyOnly = copy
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
        // An empty list turns move mode off, so the UI leaves selection immediately.
        moveModeMLD.value = mediaItems.isNotEmpty()
    }

    /**
     * Selection for the system picker: the pending items plus their copy mode,
     * or null while no items are pending.
     */
    internal fun systemPickerSelection(): SystemMoveDraft.Selection? =
        pendingItems.takeIf { it.isNotEmpty() }?.let { SystemMoveDraft.Selection(it, copyOnly) }

    /**
     * Clears the state first, then reports Canceled; the notification uses copyOnly, which
     * clearPendingMove does not reset.
     */
    fun cancelMove() {
        LibraryDebugLog.mark(getApplication(), "move.cancel")
        clearPendingMove()
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
    }

    /**
     * Second step of a UI move: resolves a target folder, prepares on IO which items need moving,
     * then requests write access. Errors are sent for a missing target or an empty selection.
     */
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
        if (targetFolderPath.isNullOrBlank() || pendingItems.isEmpty()) {
            LibraryDebugLog.mark(
                getApplication(),
                "move.album.error",
                "reason=${if (targetFolderPath.isNullOrBlank()) "missing_target" else "missing_pending"}"
            )
            moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
            return
        }
        // The selection and copy mode are captured before launching, so later changes to the
        // fields don't alter a preparation already running.
        val selection = pendingItems
        val copy = copyOnly
        preparation?.cancel()
        preparation = viewModelScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                prepareAlbumMove(selection, targetFolderPath, copy)
            }
            val itemsToMove = prepared.items
            movingItemIds = prepared.ids
            preparedScope = prepared.scope
            pendingBytes = prepared.bytes
            // When every item is already in the destination, nothing is moved: the UI is told and
            // the state is cleared.
            if (itemsToMove.isEmpty()) {
                LibraryDebugLog.mark(getApplication(), "move.album.already_in_destination", "album=${album.name}")
                moveEventMLD.value = SingleEvent(MoveMediaEvent.AlreadyInDestination(album.name))
                clearPendingMove()
                return@launch
            }
            pendingMoveItems = itemsToMove
            pendingAlbumName = album.name
            pendingTargetFolderPath = targetFolderPath
            // Resets the resume index and counters so this batch starts at its first item.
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
        // A null URI means the folder picker was dismissed, which is treated like a permission
        // denial.
        if (uri == null) {
            permissionDenied()
            return
        }
        val app = getApplication<Application>()
        val target = pendingTargetFolderPath
        preparation?.cancel()
        // The grant is checked on IO against the target captured above; a SecurityException during
        // the check counts as denial, and a grant that doesn't cover the target sends Error.
        preparation = viewModelScope.launch {
            try {
                val granted = withContext(Dispatchers.IO) {
                    isFolderAccessGranted(app, uri, target)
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

    /**
     * Asks requestWriteAccess on IO whether a system prompt is needed. A returned IntentSender is
     * posted for the UI; null means writing may start, so beginMove runs right away.
     */
    private fun requestMediaWriteAccess() {
        val app = getApplication<Application>()
        val items = pendingMoveItems
        val target = pendingTargetFolderPath
        val copy = copyOnly
        preparation = viewModelScope.launch {
            val intent = try {
                withContext(Dispatchers.IO) {
                    requestWriteAccess(copy, items, app, target)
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

    /**
     * Returns the first persisted tree grant from the external storage documents provider with
     * both read and write access whose tree contains path, as decided by getRelativePathForTree.
     * Returns null when no grant covers the path.
     */
    internal fun findTreeForPath(path: String): Uri? {
        val app = getApplication<Application>()
        return app.contentResolver.persistedUriPermissions.firstOrNull { grant ->
            grant.isReadPermission &&
                    grant.isWritePermission &&
                    grant.uri.authority == "com.android.externalstorage.documents" &&
                    getRelativePathForTree(grant.uri, path) != null
        }?.uri
    }

    /**
     * Starts the prepared batch. It does nothing with no pending items and goes back to requesting
     * access when hasAllFilesAccess returns false. Otherwise it registers a progress id and either
     * queues the work or runs it here.
     */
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
        // Registered before the branch, so both the queued path and continueMove report to the
        // same progress id.
        transferProgressId = TransferProgress.register(
            copyOnly,
            pendingMoveItems,
            pendingTargetFolderPath,
            totalBytes = pendingBytes,
        )

        // Moves on Android 10 run directly; everything else goes through the queue on a worker copy.
        if (copyOnly || Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            // The worker copy takes over the batch state, because clearPendingMove resets this
            // instance right after enqueueing while the queued block may still be running.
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
                    mediaIds = movingItemIds,
                    progressId = repository.transferProgressId,
                    blockedScope = preparedScope ?: error("Required value was null."),
                ) {
                    val name = repository.pendingAlbumName
                    // The queued block below runs the batch on the transfer dispatcher, records
                    // any failure instead of throwing at once, finishes the transfer, then posts
                    // the canceled or complete notification. The failure is rethrown only after
                    // the notifications are out.
                    MoveNotificationHelper.showProgress(app, 0, repository.progressTotal, name, repository.copyOnly)
                    var failure: Throwable? = null
                    try {
                        withContext(TransferExecution.dispatcher) {
                            repository.beginMoveRequest(name)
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
                    // Counts not covered by completed or skipped files are failures. Example: 10
                    // total, 7 completed and 2 skipped show a failure notice for 1 file.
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
                    withContext(Dispatchers.Main) { repository.notifyCrossAlbumCompleted() }
                    // The queued request's value is the set of original ids that transferred.
                    repository.completedMoveIds.toSet()
                }
            } catch (_: Exception) {
                // Enqueue failures (including a missing prepared scope) close the registered
                // progress before Error is reported.
                repository.finishTransfer()
                moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                return
            }
            clearPendingMove()
            moveEventMLD.value = SingleEvent(MoveMediaEvent.Queued(request, MoveQueue.pendingCount))
            return
        }

        // Android 10 moves run on this instance so that a RecoverableSecurityException can post
        // its prompt through permissionForMove and resume later from nextMoveIndex.
        continueMove()
    }

    /**
     * Runs the pending batch in place and maps moveBatch's result to UI events. A result of -1
     * skips finishTransfer and keeps the pending state, so a resume after the permission prompt
     * continues the same batch.
     */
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
                moveBatch(items, targetFolderPath, albumName)
            }
            if (result != -1) finishTransfer()
            LibraryDebugLog.mark(getApplication(), "move.continue.result", "moved=$result album=$albumName")
            // Completed ids are published before the events are sent, whatever the result was.
            CrossAlbumSelection.completed(completedMoveIds.toSet())
            when {
                result > 0 -> {
                    MoveNotificationHelper.showComplete(getApplication(), result, albumName)
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Complete(result, albumName))
                    clearPendingMove()
                }

                // Zero moved files and -2 (a security failure off Android 10) are both reported as
                // errors and end the batch.
                result == -2 || result == 0 -> {
                    LibraryDebugLog.mark(getApplication(), "move.error", "album=$albumName")
                    moveEventMLD.value = SingleEvent(MoveMediaEvent.Error)
                    MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
                    clearPendingMove()
                }
            }
        }
    }

    /**
     * Reports Canceled and ends the pending batch; the notification reads copyOnly before
     * clearPendingMove runs.
     */
    fun permissionDenied() {
        LibraryDebugLog.mark(getApplication(), "move.permission.denied")
        moveEventMLD.value = SingleEvent(MoveMediaEvent.Canceled)
        MoveNotificationHelper.showCanceled(getApplication(), copyOnly)
        clearPendingMove()
    }

    /**
     * Rechecks an organizer source against its current location. It is always true outside
     * organizer runs. It is false when the lookup fails or returns null, when the folder differs
     * (a trailing slash is ignored, so "/a/b/" equals "/a/b"), when the name differs, or when the
     * predicate rejects the live item.
     */
    private fun organizerSourceStillCurrent(item: MediaItemObj): Boolean {
        val predicate = organizerSourceAllowed ?: return true
        val live = runCatching {
            currentMediaLocation(getApplication(), item)
        }.getOrNull() ?: return false
        return live.folderPath?.trimEnd('/') == item.folderPath?.trimEnd('/') &&
            live.nameRaw == item.nameRaw &&
            predicate(live)
    }

    /**
     * Runs one organizer batch on a fresh worker instance through MoveQueue and suspends until it
     * finishes. The worker holds the callbacks and counters, and the result is read from it after
     * the await.
     */
    suspend fun moveOrganizerMatches(
        items: List<MediaItemObj>,
        destination: String,
        foreground: Boolean,
        allowed: () -> Boolean,
        copy: Boolean = false,
        organizerHistory: Boolean = true,
        destinationFolders: Map<String, String> = emptyMap(),
        sourceAllowed: ((MediaItemObj) -> Boolean)? = null,
        currentFile: (String, String) -> Unit = { _, _ -> },
        progress: (current: Int, total: Int, fileName: String) -> Unit
    ): OrganizerMoveResult {
        val context = getApplication<Application>()
        // A separate worker instance carries the state of this queued move.
        val repository = MoveMediaViewModel(context, favorites)
        repository.pendingMoveItems = items
        repository.copyOnly = copy
        repository.recordOrganizerHistory = organizerHistory
        repository.destinationFolders = destinationFolders
        repository.pendingTargetFolderPath = destination
        repository.pendingAlbumName = File(destination).name
        repository.progressTotal = items.size

        val prepared = withContext(Dispatchers.IO) {
            prepareOrganizerMove(items, destination, destinationFolders)
        }

        // The organizer flags (foreground and history) go into progress registration, using the
        // byte total from preparation.
        repository.transferProgressId = TransferProgress.register(
            copy,
            items,
            destination,
            foreground,
            prepared.bytes,
            organizerHistory
        )

        repository.organizerAllowed = allowed
        repository.organizerProgress = progress
        repository.organizerCurrentFile = currentFile
        repository.organizerSourceAllowed = sourceAllowed
        repository.organizerMayPrompt = foreground
        // The first progress call, with zeroed counts, shows the batch as queued before MoveQueue
        // starts it.
        progress(0, 0, if (copy) "Queued for copy" else "Queued for move")

        val requestId: Long
        try {
            requestId = MoveQueue.enqueue(
                context,
                prepared.ids,
                repository.transferProgressId,
                prepared.scope
            ) {
                repository.runOrganizerMove(context, copy, items, destination, organizerHistory)
            }
        } catch (failure: Exception) {
            // When enqueueing fails, the registered progress is closed before the error goes back
            // to the caller.
            repository.finishTransfer()
            throw failure
        }
        try {
            MoveQueue.await(requestId)
        } catch (cancelled: CancellationException) {
            // With per-folder destinations, a cancelled caller also cancels the transfer and waits
            // for the queued request to stop before rethrowing.
            if (destinationFolders.isNotEmpty()) {
                TransferProgress.cancel(repository.transferProgressId)
                // Cleanup must finish even though the caller was cancelled.
                withContext(NonCancellable) { awaitMoveRequest(requestId) }
            }
            throw cancelled
        }

        // Canceled reflects the worker's progress state, so it is true both for user cancels and
        // for organizerAllowed refusals.
        return OrganizerMoveResult(
            repository.completedMoveIds.size,
            repository.skippedFiles,
            TransferProgress.shouldStop(repository.transferProgressId),
            repository.conflictSkipped.toList()
        )
    }

    /**
     * Runs a batch under ScanTransferGuard, which may hold it while a duplicate scan is active.
     * Inside, it enables batch indexing, loads manual rules, transfers the files, and always
     * finishes indexing and the library update even when cancelled. A null guard result falls back
     * to progressMoved.
     */
    suspend fun moveItems(
        items: List<MediaItemObj>,
        targetFolderPath: String,
        albumName: String
    ): Int {
        return ScanTransferGuard.transfer(
            items,
            targetFolderPath,
            transferProgressId,
            copyOnly,
            {
                organizerProgress?.invoke(
                    progressMoved,
                    skippedFiles,
                    "Waiting for an active duplicate scan"
                )
            },
            destinationFolders = destinationFolders
        ) {
            val app = getApplication<Application>() as App
            val library = app.libraryViewModel
            withContext(Dispatchers.Main) { library.beginLibraryUpdate() }
            // A non-null index set switches indexPath and scannedDestination to deferred mode for
            // the whole batch.
            batchIndexPaths = linkedSetOf()
            batchMoved = mutableListOf()
            manualOrganizerKeys.clear()
            manualOrganizerRules = if (!copyOnly && organizerProgress == null) {
                AutoOrganizeStore.rules(getApplication<Application>()).filter { it.enabled }
            } else {
                emptyList()
            }
            try {
                moveItemsAfterScan(items, targetFolderPath, albumName)
            } finally {
                withContext(NonCancellable) {
                    finishMoveItems(library)
                    library.endLibraryUpdate()
                }
            }
        } ?: progressMoved
    }

    /**
     * Scans the paths collected by the current batch in chunks, then records every moved item
     * with the metadata read from its new location when the scan returned a URI for it.
     */
    suspend fun finishBatchIndexing() {
        val app = getApplication<Application>()
        val paths = batchIndexPaths.orEmpty().toList()
        // The progress callback keeps its counts as they are and only changes the message while
        // indexing.
        organizerProgress?.invoke(
            progressMoved,
            skippedFiles,
            "Updating moved files in the library…"
        )
        TransferProgress.indexing(transferProgressId)
        var indexedCompletely = true
        val scanned = ConcurrentHashMap<String, Uri>()
        LibraryDebugLog.mark(app, "move.batch.index.start", "paths=${paths.size}")
        // Paths are scanned 128 at a time, each chunk waiting up to 60 seconds. Example: 300 paths
        // give chunks of 128, 128 and 44. A chunk that times out or fails marks indexing
        // incomplete, but the remaining chunks still run.
        for (chunk in paths.chunked(128)) {
            val completed = withTimeoutOrNull(60_000L) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    val expected = chunk.size
                    val seen = java.util.concurrent.atomic.AtomicInteger()
                    try {
                        MediaScannerConnection.scanFile(app, chunk.toTypedArray(), null) { scannedPath, uri ->
                            if (uri != null) scanned[scannedPath] = uri
                            // The continuation resumes once the callback has fired for every path
                            // in the chunk, counted atomically because callbacks may arrive on
                            // other threads.
                            if (seen.incrementAndGet() >= expected && continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        }
                    } catch (_: Exception) {
                        // If the scan can't be started, the chunk counts as finished so the loop
                        // goes on; its paths just get no URI.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                    continuation.invokeOnCancellation { indexedCompletely = false }
                }
            }
            if (completed == null) indexedCompletely = false
        }
        // Each moved item is looked up by its absolute destination path. A scanned URI gives
        // re-read metadata; otherwise the provisional item from the transfer is recorded.
        for ((original, moved) in batchMoved.orEmpty()) {
            val movedPath = File(moved.folderPath ?: "", moved.nameRaw ?: "").absolutePath
            val uri = scanned[movedPath]
            val indexed = uri?.let { readMediaMetadata(app, moved.copy(uri = it), false) } ?: moved
            recordMovedItem(original, indexed)
        }
        TransferProgress.indexed(transferProgressId, indexedCompletely)
        LibraryDebugLog.mark(app, "move.batch.indexed", "paths=${paths.size} indexed=${scanned.size}")
    }

    /**
     * Records one finished transfer: it replaces the undo entry's destination with the indexed
     * item, updates organizer stores and history, collects manual-rule keys, and remaps arrivals,
     * pins, favorites and visibility for moves. Favorite or visibility failures are only logged.
     */
    private suspend fun recordMovedItem(original: MediaItemObj, moved: MediaItemObj) {
        val app = getApplication<Application>()
        // The original and any overwrite backup are kept; only the destination is swapped for the
        // indexed version.
        if (!undoTransfer) undoEntries[original.id]?.let {
            undoEntries[original.id] = TransferCompletion.Entry(it.original, moved, it.overwritten)
        }
        if (organizerProgress != null) {
            AutoOrganizeStore.recordMoved(
                app,
                "${moved.folderPath}/${moved.nameRaw}:${moved.size}:${moved.dateModified}"
            )
            // The history flag is true only when no destination file was overwritten for this
            // item.
            if (recordOrganizerHistory) AutoOrganizeHistory.file(
                app,
                "Moved",
                original,
                moved,
                undoEntries[original.id]?.overwritten == null
            )
        }
        // Items put back by an undo are recorded as moved so auto-organize does not pick them up
        // again.
        if (undoTransfer) {
            AutoOrganizeStore.recordMoved(
                app,
                "${moved.folderPath}/${moved.nameRaw}:${moved.size}:${moved.dateModified}"
            )
        }
        if (!copyOnly && organizerProgress == null && manualOrganizerRules.any {
                it.matches(
                    moved.folderPath.orEmpty(),
                    moved.nameRaw.orEmpty(),
                    moved.dateAdded
                )
            }
        ) manualOrganizerKeys += "${moved.folderPath}/${moved.nameRaw}:${moved.size}:${moved.dateModified}"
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
            recordMovedItem(app, original, moved)
        }
    }

    /**
     * The per-file loop. It starts at nextMoveIndex and returns the running moved count, returns
     * -1 after posting an Android 10 permission prompt, or returns -2 for a security failure on
     * other versions. Any other error ends the batch and returns the count so far.
     */
    private suspend fun moveItemsAfterScan(
        items: List<MediaItemObj>,
        targetFolderPath: String,
        albumName: String,
    ): Int {

        val ctx = getApplication<Application>()
        var movedCount = progressMoved
        TransferProgress.start(transferProgressId)
        for (index in nextMoveIndex..<items.size) {
            // An organizer gate that now refuses cancels the transfer; the shouldStop check on the
            // next statement then breaks the loop.
            organizerAllowed?.takeIf { !it() }?.let { TransferProgress.cancel(transferProgressId) }
            if (TransferProgress.shouldStop(transferProgressId)) break
            organizerSourceChanged = false
            val queued = items[index]
            val source = organizerSourceAllowed
            // Organizer runs re-read the live location; other moves trust the queued item as it
            // is.
            val item = runCatching {
                if (source == null) queued else currentMediaLocation(ctx, queued)
            }.getOrNull()
            // A source that vanished, moved, was renamed or no longer passes the predicate is
            // skipped rather than moved from a stale path.
            if (item == null || (source != null && (
                        item.folderPath != queued.folderPath ||
                                item.nameRaw != queued.nameRaw ||
                                !source(item)))
            ) {
                skippedFiles++
                nextMoveIndex = index + 1
                TransferProgress.skipped(transferProgressId, queued)
                organizerProgress?.invoke(
                    progressMoved,
                    skippedFiles,
                    "Skipped a file that moved or was deleted after matching",
                )
                continue
            }
            // Per-source-folder destinations take precedence over the batch target.
            val destinationFolder =
                destinationFolders[item.folderPath ?: ""] ?: targetFolderPath
            val allowed = mirrorMoveConsent.allow(
                ctx,
                transferProgressId,
                item.nameRaw ?: "",
                item.folderPath ?: "",
                destinationFolder,
                copyOnly,
                canPrompt = organizerProgress == null || organizerMayPrompt,
            )
            // A refused mirror destination cancels the whole transfer and returns without touching
            // the remaining sources.
            if (!allowed) {
                organizerProgress?.invoke(
                    progressMoved,
                    skippedFiles,
                    "Mirror destination needs approval · source files retained",
                )
                TransferProgress.cancel(transferProgressId)
                return movedCount
            }
            TransferProgress.file(transferProgressId, item, destinationFolder)
            organizerCurrentFile?.invoke(
                File(item.folderPath ?: "", item.nameRaw ?: item.name).path,
                destinationFolder,
            )
            try {
                organizerProgress?.invoke(
                    movedCount,
                    skippedFiles,
                    "${if (copyOnly) "Copying" else "Moving"} ${item.nameRaw}",
                )
                LibraryDebugLog.mark(
                    ctx,
                    "move.item.start",
                    "index=$index" +
                            "${item.id} " +
                            "name=${item.nameRaw} " +
                            "from=${item.folderPath} " +
                            "target=$destinationFolder"
                )
                // Direct file access is available before scoped storage (below Android 10) or with
                // all-files access on Android 11 and later.
                val canUseDirectAccess =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                                    Environment.isExternalStorageManager())
                // A handled conflict with no item means skip or cancel. A handled conflict with an
                // item means the destination was overwritten already. An unhandled conflict goes
                // on to a normal transfer, which picks a unique name.
                val conflict = resolveConflict(item, destinationFolder)
                if (conflict.first && conflict.second == null) {
                    conflictSkipped.add(item)
                    // If the conflict step cancelled the transfer, the item is not counted as
                    // skipped and the batch ends here.
                    if (!TransferProgress.shouldStop(transferProgressId)) {
                        skippedFiles++
                        if (organizerProgress != null && recordOrganizerHistory)
                            AutoOrganizeHistory.file(
                                ctx,
                                "Skipped · source retained",
                                item,
                            )
                        organizerProgress?.invoke(
                            movedCount,
                            skippedFiles,
                            "Skipped ${item.nameRaw}",
                        )
                        TransferProgress.skipped(transferProgressId, item)
                        nextMoveIndex = index + 1
                        continue
                    }
                    return movedCount
                }
                // Copies fall back to SD card access and then to primary storage
                val moved = if (conflict.first) conflict.second
                else if (!copyOnly) moveMatchedFile(item, destinationFolder)
                else {
                    // Copies try a direct copy, then a document-tree copy, then a pending
                    // MediaStore insert on primary storage, stopping at the first success.
                    var copied = if (canUseDirectAccess) copyLegacyFile(item, destinationFolder) else null
                    if (copied == null) copied = moveWithSdCardAccess(item, destinationFolder)
                    if (copied == null) copied = autoMoveToPrimary(item, destinationFolder)
                    copied
                }
                // A failed item is reported to progress but not counted in skippedFiles, so it
                // shows up as a failure in beginMove's count.
                if (moved == null) {
                    LibraryDebugLog.mark(ctx, "move.item.not_moved", "${item.id}")
                    if (organizerProgress != null && recordOrganizerHistory)
                        AutoOrganizeHistory.file(
                            ctx,
                            "Move failed · source retained",
                            item,
                        )
                    organizerProgress?.invoke(
                        movedCount,
                        skippedFiles,
                        "Could not ${if (copyOnly) "copy" else "move"} ${item.nameRaw}",
                    )
                    TransferProgress.fileDone(transferProgressId, item, false)
                    nextMoveIndex = index + 1
                    continue
                }
                // The backup made by resolveConflict is attached to this item's undo entry and
                // then cleared, so it can't be attached to a later item.
                if (!undoTransfer) undoEntries[item.id] =
                    TransferCompletion.Entry(item, moved, overwriteBackup)
                overwriteBackup = null
                completedMoveIds.add(item.id)
                organizerCurrentFile?.invoke(
                    File(moved.folderPath ?: "", moved.nameRaw ?: moved.name).path,
                    destinationFolder,
                )
                // In batch mode the pair is held for finishBatchIndexing; recordMovedItem runs at
                // once only when there is no batch list.
                batchMoved?.add(item to moved)
                    ?: recordMovedItem(item, moved)
                movedCount++
                progressMoved = movedCount
                LibraryDebugLog.mark(
                    ctx,
                    "move.item.done",
                    "${item.id} " +
                            "moved=$movedCount/$progressTotal"
                )
                MoveNotificationHelper.showProgress(
                    ctx,
                    movedCount,
                    progressTotal,
                    albumName,
                    copyOnly,
                )
                organizerProgress?.invoke(
                    movedCount,
                    skippedFiles,
                    "${if (copyOnly) "Copied" else "Moved"} ${item.nameRaw}",
                )
                TransferProgress.fileDone(transferProgressId, item, true)
                nextMoveIndex = index + 1
            } catch (security: SecurityException) {
                LibraryDebugLog.mark(
                    ctx,
                    "move.item.security",
                    "${item.id} " +
                            "message=${security.message}"
                )
                // On Android 10 only a RecoverableSecurityException can be resolved; its intent is
                // posted and the loop stops at this item without advancing nextMoveIndex.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) return -2
                val recoverable = security as? RecoverableSecurityException ?: throw security
                pendingMoveItems = items
                progressMoved = movedCount
                permissionForMoveMLD.postValue(SingleEvent(recoverable.userAction.actionIntent.intentSender))
                return -1
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                AppDiagnostics.report("move.item", error)
                LibraryDebugLog.mark(
                    ctx,
                    "move.item.exception",
                    "${item.id} " +
                            "message=${error.message}"
                )
                // Unexpected errors are reported and end the batch, and items after this one are
                // not attempted.
                return movedCount
            }
        }
        return movedCount
    }

    // Handles a destination conflict. The new bytes are staged and the existing
    // destination is backed up before it is replaced. The first value tells
    // whether the conflict was handled, the second is the scanned destination.
    private suspend fun resolveConflict(
        item: MediaItemObj,
        destinationPath: String,
    ): Pair<Boolean, MediaItemObj?> {
        // With no name available the item is treated as having no conflict.
        val app = getApplication<Application>()
        val name = restoreName ?: item.nameRaw ?: return false to null
        val destination = File(destinationPath, name)
        val source = File(item.folderPath.orEmpty(), item.nameRaw.orEmpty())
        // The existing destination can be handled as a plain file only if it is a readable and
        // writable regular file.
        val directConflict =
            destination.isFile && destination.canRead() && destination.canWrite()
        val directFolder = DirectMoveNames.accessible(File(destinationPath))

        // The name is still free in the destination folder: there is no conflict.
        if (DirectMoveNames.available(File(destinationPath), name)) {
            return false to null
        }

        val documentTree =
            if (directFolder) null else findTreeForPath(destinationPath)
        val document =
            documentTree
                ?.let { tree ->
                    val folder = getRelativePathForTree(tree, destinationPath)
                    folder?.let { getOrCreateFolder(tree, it) }
                }?.findFile(name)
        // The destination's URI, size and modified time come from the plain file or the tree
        // document. When neither exists, a MediaStore row with the same data path is used, its
        // seconds-based DATE_MODIFIED multiplied by 1000. Example: 1700 becomes 1700000 ms.
        var fallbackDestinationUri = if (directConflict) Uri.fromFile(destination) else document?.uri
        var fallbackDestinationSize = if (directConflict) destination.length() else document?.length() ?: 0L
        var fallbackDestinationModified =
            if (directConflict) destination.lastModified() else document?.lastModified() ?: 0L
        if (fallbackDestinationUri == null) {
            app.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_MODIFIED),
                "${MediaStore.Files.FileColumns.DATA}=?",
                arrayOf(destination.path),
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    fallbackDestinationUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), cursor.getLong(0))
                    fallbackDestinationSize = cursor.getLong(1)
                    fallbackDestinationModified = cursor.getLong(2) * 1000
                }
            }
        }
        // A taken name that can't be found through any of these routes is treated as no conflict,
        // so the caller's normal path picks a unique name.
        val destinationUri = fallbackDestinationUri ?: return false to null

        var sourceModified = source.lastModified()
        // When the file gives no time, the MediaStore DATE_MODIFIED of the item's URI is used,
        // converted from seconds to milliseconds.
        if (sourceModified <= 0L) {
            item.uri?.let { uri ->
                runCatching {
                    app.contentResolver
                        .query(
                            uri,
                            arrayOf(MediaStore.MediaColumns.DATE_MODIFIED),
                            null,
                            null,
                            null,
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) sourceModified = cursor.getLong(0) * 1000L
                        }
                }
            }
        }
        // Report that the batch is waiting for the user's decision.
        if (conflictPolicy == null) {
            organizerProgress?.invoke(
                progressMoved,
                skippedFiles,
                "Waiting for your filename conflict decision",
            )
        }
        // The batch's "apply to all" policy wins, then a stored preference for this name, and only
        // then is the user asked. A cancelling answer is never stored as the batch policy.
        val decision =
            conflictPolicy ?: TransferConflictPreferences.read(app, name) ?: TransferConflicts
                .ask(
                    TransferConflicts.Request(
                        transfer = transferProgressId,
                        name = name,
                        sourceSize = item.size,
                        targetSize = fallbackDestinationSize,
                        sourceDate = sourceModified,
                        targetDate = fallbackDestinationModified,
                        copyOnly = copyOnly,
                        sourcePath = source.path,
                        targetPath = destination.path,
                    ),
                ).also {
                    if (it.all && it.action != TransferConflicts.Action.CANCEL) {
                        conflictPolicy = it
                    }
                }
        when (decision.action) {
            TransferConflicts.Action.CANCEL -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }

            TransferConflicts.Action.SKIP -> return true to null
            TransferConflicts.Action.RENAME -> return false to null
            // NEWER overwrites only when both times are known and the source is strictly newer.
            // Example: source 2000 ms against destination 1500 ms overwrites; equal times or an
            // unknown time skip.
            TransferConflicts.Action.NEWER ->
                if (sourceModified <= 0L ||
                    fallbackDestinationModified <= 0L ||
                    sourceModified <= fallbackDestinationModified
                ) {
                    return true to null
                }
            TransferConflicts.Action.OVERWRITE -> Unit
            else -> {
                TransferProgress.cancel(transferProgressId)
                return true to null
            }
        }
        // The source is checked again after the possibly long user prompt, before any bytes are
        // written.
        if (!organizerSourceStillCurrent(item)) return true to null

        // Source and destination are the same file: there is nothing to overwrite.
        if (source.canonicalPath == destination.canonicalPath ||
            item.uri == destinationUri
        ) {
            return true to null
        }

        // The incoming bytes are first staged in the cache, so the destination is only replaced
        // from a complete and size-checked copy.
        val incoming = File.createTempFile("transfer-overwrite-", ".bin", app.cacheDir)
        try {
            val input: InputStream =
                if (source.isFile && source.canRead()) {
                    FileInputStream(source)
                } else {
                    app.contentResolver.openInputStream(requireNotNull(item.uri))
                        ?: error("Cannot read source")
                }
            input.use { stream -> incoming.outputStream().use { stream.copyTo(it) } }
            // Only compare with a size when the item's size is known.
            if (item.size > 0L && incoming.length() != item.size) error("Source size changed")
            TransferProgress.verifying(transferProgressId)

            // Preserve the current destination bytes before they are replaced.
            // They are used to restore the destination if the move is aborted.
            val undoDir = File(app.filesDir, "transfer-undo").apply { mkdirs() }
            // The backup lives in the app's files folder, not the cache, because it must survive
            // until the undo receipt no longer needs it.
            val backup = File.createTempFile("transfer-undo-", ".bin", undoDir)
            try {
                app.contentResolver.openInputStream(destinationUri)!!.use { stream ->
                    backup.outputStream().use { stream.copyTo(it) }
                }
                VerifiedMediaOverwrite.replace(app, destinationUri, incoming)
                overwriteBackup = backup
            } catch (e: Exception) {
                backup.delete()
                throw e
            }
            // Removal of the source follows the item's kind: organizer MediaStore items are
            // deleted with their data path as a guard, writable files directly, document URIs
            // through DocumentsContract, and other URIs through the resolver.
            val removed = if (copyOnly) {
                true
            } else when {
                organizerSourceAllowed != null && item.uri?.authority == MediaStore.AUTHORITY ->
                    app.contentResolver.delete(item.uri!!, "${MediaStore.MediaColumns.DATA}=?", arrayOf(source.path)) > 0
                source.isFile && source.canWrite() ->
                    source.delete()
                item.uri?.authority?.endsWith(".documents") == true ->
                    DocumentsContract.deleteDocument(app.contentResolver, item.uri!!)
                else -> app.contentResolver.delete(requireNotNull(item.uri), null, null) > 0
            }
            // If the source stays in place, the destination gets its old bytes back and the backup
            // is dropped, so the user does not end up with two copies and a lost original.
            if (!removed) {
                // The original could not be removed: restore the previous
                // destination bytes; the original remains present.
                try {
                    VerifiedMediaOverwrite.replace(app, destinationUri, backup)
                    backup.delete()
                } finally {
                    overwriteBackup = null
                }
                error("Original could not be removed; destination restored")
            }
            if (!copyOnly) indexPath(source.path)
            // The destination keeps its existing name, because overwriting never picks a unique
            // name.
            return true to scannedDestination(item, destinationPath, name, destinationUri)
        } finally {
            incoming.delete()
        }
    }

    /**
     * Moves one file without a conflict, trying a MediaStore relocation first, then a direct
     * rename or copy when direct access is allowed, then a document-tree copy. The source is
     * rechecked before each fallback.
     */
    private suspend fun moveMatchedFile(
        item: MediaItemObj,
        destinationFolderPath: String,
    ): MediaItemObj? {
        // Direct file access: before scoped storage, or with all-files access.
        val requestedFullStoragePath =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        Environment.isExternalStorageManager()
                )

        fun moveThroughMediaStore(source: MediaItemObj): MediaItemObj? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            if (source.folderPath?.let { toRelativePath(it) } == null) return null
            return moveMediaStoreItem(source, destinationFolderPath)
        }

        val relativeStoreResult =
            moveThroughMediaStore(item)
        // A path-guarded MediaStore update that hit no rows means the source changed, so null is
        // returned and no fallback touches it.
        if (relativeStoreResult != null || organizerSourceChanged) return relativeStoreResult

        if (!organizerSourceStillCurrent(item)) return null

        val physicalResult =
            if (requestedFullStoragePath) moveLegacyFile(item, destinationFolderPath) else null
        if (physicalResult != null) return physicalResult

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        if (!organizerSourceStillCurrent(item)) return null

        return moveWithSdCardAccess(
            item,
            destinationFolderPath,
        )
    }

    /**
     * Moves a MediaStore item in place by rewriting its RELATIVE_PATH and DISPLAY_NAME. Items from
     * other authorities, items for which RecycleFileExtras.generic returns true, and targets
     * outside primary storage return null so the caller can fall back.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun moveMediaStoreItem(
        item: MediaItemObj,
        destinationFolderPath: String,
    ): MediaItemObj? {
        val context = getApplication<Application>()
        if (
            item.uri?.authority != MediaStore.AUTHORITY ||
            RecycleFileExtras.generic(item)
        ) {
            return null
        }

        val relativePath = toRelativePath(destinationFolderPath) ?: run {
            LibraryDebugLog.mark(
                context,
                "move.mediastore.skip",
                "id=${item.id} reason=relative_path target=$destinationFolderPath",
            )
            return null
        }

        val fileName = restoreName ?: item.nameRaw ?: return null
        // A candidate counts as taken when a MediaStore row already has its absolute data path in
        // the destination folder.
        val uniqueName =
            MoveFileNames.unique(fileName) { candidate ->
                val resolver = context.contentResolver
                val mediaStoreUri = MediaStore.Files.getContentUri("external")
                val targetPath = File(destinationFolderPath, candidate).absolutePath
                resolver.query(
                    mediaStoreUri,
                    arrayOf(MediaStore.MediaColumns._ID),
                    "${MediaStore.MediaColumns.DATA}=?",
                    arrayOf(targetPath),
                    null,
                )?.use { cursor -> cursor.moveToFirst() } == true
            }

        return kotlin.runCatching {
            context.contentResolver.update(
                item.uri ?: return null,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, uniqueName)
                },
                if (organizerSourceAllowed != null) "${MediaStore.MediaColumns.DATA}=?" else null,
                if (organizerSourceAllowed != null) arrayOf(File(item.folderPath.orEmpty(), item.nameRaw.orEmpty()).path) else null,
            ).also { updatedRows ->
                if (updatedRows == 0 && organizerSourceAllowed != null) {
                    organizerSourceChanged = true
                }
                LibraryDebugLog.mark(
                    context,
                    "move.mediastore.result",
                    "id=${item.id} relative=$relativePath updated=$updatedRows",
                )
            }.takeIf { updatedRows -> updatedRows > 0 }?.let {
                readMediaMetadata(
                    context,
                    item.copy(
                        nameRaw = uniqueName,
                        folderName = File(destinationFolderPath).name,
                        folderPath = destinationFolderPath,
                    ),
                    false,
                )
            }
        }.getOrElse { error ->
            if (error is SecurityException) throw error
            LibraryDebugLog.mark(
                context,
                "move.mediastore.exception",
                "id=${item.id} message=${error.message}",
            )
            null
        }
    }

    /**
     * Copies through a persisted document tree that covers the target, verifies the copy, and for
     * moves deletes the source. On any failure the created document is removed and null is
     * returned.
     */
    suspend fun moveWithSdCardAccess(
        mediaItem: MediaItemObj,
        targetFolderPath: String,
    ): MediaItemObj? {
        val context = getApplication<Application>()
        val treeUri =
            findTreeForPath(targetFolderPath) ?: run {
                LibraryDebugLog.mark(
                    context,
                    "move.sd.skip",
                    "id=${mediaItem.id} reason=no_tree_uri",
                )
                return null
            }

        val relativePath =
            getRelativePathForTree(treeUri, targetFolderPath) ?: run {
                LibraryDebugLog.mark(
                    context,
                    "move.sd.skip",
                    "id=${mediaItem.id} reason=relative_path target=$targetFolderPath tree=$treeUri",
                )
                return null
            }

        val targetDirectory =
            getOrCreateFolder(treeUri, relativePath) ?: run {
                LibraryDebugLog.mark(
                    context,
                    "move.sd.skip",
                    "id=${mediaItem.id} reason=target_folder relative=$relativePath",
                )
                return null
            }

        val fileName =
            mediaItem.nameRaw ?: run {
                LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_name")
                return null
            }

        val sourceUri =
            mediaItem.uri ?: run {
                LibraryDebugLog.mark(context, "move.sd.skip", "id=${mediaItem.id} reason=no_uri")
                return null
            }
        val targetName =
            uniqueDocumentName(targetDirectory, restoreName ?: fileName)
        // The MIME type comes from the item, then the resolver, then a generic binary type.
        val mimeType =
            mediaItem.mimeType?.takeIf { it.isNotBlank() }
                ?: context.contentResolver.getType(sourceUri)
                ?: "application/octet-stream"
        val targetFile =
            targetDirectory.createFile(mimeType, targetName)
                ?: return null

        val sourcePath = mediaItem.folderPath?.let { File(it, fileName).absolutePath }
        // If the source also lies under a granted tree, its document URI is used so that it can
        // later be deleted with DocumentsContract; otherwise the item's own URI is used.
        val sourceDocumentUri =
            sourcePath?.let { path ->
                findTreeForPath(path)?.let { sourceTree ->
                    val volumeRoot = Environment.getExternalStorageDirectory().absolutePath
                    val documentId =
                        MovePaths.documentId(volumeRoot, path) ?: return@let null
                    DocumentsContract.buildDocumentUriUsingTree(sourceTree, documentId)
                }
            }
        val originalUri = sourceDocumentUri ?: sourceUri
        val digest = MessageDigest.getInstance("SHA-256")
        var copiedBytes = 0L
        // Bytes are hashed with SHA-256 while written, then the destination is read back and
        // hashed again. The copy is accepted only when the byte counts and hashes match and, if
        // the item's size is known, that size equals the copied count.
        val copied =
            runCatching {
                context.contentResolver.openInputStream(originalUri).use { input ->
                    checkNotNull(input) { "Could not open source" }
                    context.contentResolver.openOutputStream(targetFile.uri, "w").use { output ->
                        checkNotNull(output) { "Could not open destination" }
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            copiedBytes += read.toLong()
                            TransferProgress.bytes(transferProgressId, copiedBytes)
                        }
                    }
                }
                TransferProgress.verifying(transferProgressId)
                val verifyDigest = MessageDigest.getInstance("SHA-256")
                var verifiedBytes = 0L
                context.contentResolver.openInputStream(targetFile.uri).use { input ->
                    checkNotNull(input) { "Could not verify destination" }
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        verifyDigest.update(buffer, 0, read)
                        verifiedBytes += read.toLong()
                    }
                }
                val sourceDigest = digest.digest()
                val copyVerified =
                    copiedBytes == verifiedBytes && sourceDigest.contentEquals(verifyDigest.digest())
                check(copyVerified) { "Check failed." }
                if (mediaItem.size > 0) check(mediaItem.size == copiedBytes) { "Check failed." }
                LibraryDebugLog.mark(
                    context,
                    "move.copy.verified",
                    "id=${mediaItem.id} bytes=$copiedBytes sha256=${sourceDigest.joinToString("") { "%02x".format(it) }}",
                )
            }.isSuccess
        if (!copied) {
            targetFile.delete()
            return null
        }

        // Copies skip deletion. For moves, a failed source delete removes the new document, so the
        // file is not left in two places.
        val deleted =
            copyOnly ||
                kotlin.runCatching {
                    sourceDocumentUri?.let { DocumentsContract.deleteDocument(context.contentResolver, it) }
                        ?: (context.contentResolver.delete(sourceUri, null, null) > 0)
                }.getOrDefault(false)
        if (!deleted) {
            LibraryDebugLog.mark(
                context,
                "move.sd.delete_source_failed",
                "id=${mediaItem.id}",
            )
            targetFile.delete()
            return null
        }
        if (!copyOnly && sourcePath != null) {
            indexPath(sourcePath)
        }

        return scannedDestination(
            mediaItem,
            targetFolderPath,
            targetName,
            targetFile.uri,
        )
    }

    /**
     * Copies or moves into a top-level Download, Pictures, Movies or DCIM folder on primary
     * storage by inserting a pending MediaStore row. Moves also need a tree grant over the source,
     * because the source is only deleted as a document.
     */
    suspend fun autoMoveToPrimary(mediaItem: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val target = toRelativePath(targetFolderPath) ?: return null
        if (target.substringBefore('/') !in setOf("Download", "Pictures", "Movies", "DCIM")) return null

        val ctx = getApplication<Application>()
        val sourceUri = mediaItem.uri ?: return null
        val sourceName = mediaItem.nameRaw ?: return null
        val sourcePath = File(mediaItem.folderPath ?: return null, sourceName).absolutePath
        if (!copyOnly && findTreeForPath(sourcePath) == null) return null

        // Only targets below Download/ use the Downloads collection. Example: "Download/Trips"
        // does, while "Download" alone falls through to the video, image or files collection.
        val collection = when {
            target.startsWith("Download/") -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            mediaItem.isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            mediaItem.isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }
        val displayName = MoveFileNames.unique(restoreName ?: sourceName) { candidate ->
            ctx.contentResolver.query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(File(targetFolderPath, candidate).absolutePath),
                null
            )?.use { it.moveToFirst() } == true
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mediaItem.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, target)
            // The row stays pending, hidden from other apps, until the copy has been verified.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val targetUri = ctx.contentResolver.insert(collection, values) ?: return null

        val sourceTree = findTreeForPath(sourcePath)
        val sourceDocument = sourceTree?.let {
            MovePaths.documentId(
                Environment.getExternalStorageDirectory().absolutePath,
                sourcePath
            )?.let { id -> DocumentsContract.buildDocumentUriUsingTree(it, id) }
        }
        val source = sourceDocument ?: sourceUri
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        val copySucceeded = runCatching {
            ctx.contentResolver.openInputStream(source).use { input ->
                checkNotNull(input) { "Could not open source" }
                ctx.contentResolver.openOutputStream(targetUri, "w").use { output ->
                    checkNotNull(output) { "Could not open destination" }
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        copied += read
                        TransferProgress.bytes(transferProgressId, copied)
                    }
                }
            }
            // Read the destination back and compare its size and hash with what was written.
            TransferProgress.verifying(transferProgressId)
            val targetDigest = MessageDigest.getInstance("SHA-256")
            var verified = 0L
            ctx.contentResolver.openInputStream(targetUri).use { verifyInput ->
                checkNotNull(verifyInput) { "Could not verify destination" }
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = verifyInput.read(buffer)
                    if (read < 0) break
                    targetDigest.update(buffer, 0, read)
                    verified += read
                }
            }
            val sourceDigest = digest.digest()
            check(copied == verified && sourceDigest.contentEquals(targetDigest.digest()))
            // A size of zero or less means unknown and is not compared.
            check(mediaItem.size <= 0L || mediaItem.size == copied)
            LibraryDebugLog.mark(
                ctx,
                "move.copy.verified",
                "id=${mediaItem.id} bytes=$copied sha256=${sourceDigest.joinToString("") { "%02x".format(it) }}"
            )
        }.isSuccess
        if (!copySucceeded) {
            ctx.contentResolver.delete(targetUri, null, null)
            return null
        }

        val published = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // If the row can't be published by clearing IS_PENDING, it is deleted so no hidden partial
        // entry remains.
        if (runCatching { ctx.contentResolver.update(targetUri, published, null, null) }.getOrDefault(0) <= 0) {
            ctx.contentResolver.delete(targetUri, null, null)
            return null
        }
        // A move without a source document can't delete its source, so the new row is removed and
        // null is returned.
        val sourceRemoved = copyOnly || runCatching {
            sourceDocument != null && DocumentsContract.deleteDocument(ctx.contentResolver, sourceDocument)
        }.getOrDefault(false)
        if (!sourceRemoved) {
            ctx.contentResolver.delete(targetUri, null, null)
            return null
        }
        if (!copyOnly) indexPath(sourcePath)

        // The folder name becomes the target folder's last path segment.
        return readMediaMetadata(
            ctx,
            mediaItem.copy(uri = targetUri, nameRaw = displayName, folderName = File(targetFolderPath).name, folderPath = targetFolderPath),
            false
        )
    }

    /**
     * Copies a file with direct access into a unique name in folder, creating the folder if
     * needed. Any failure deletes the partial target and returns null.
     */
    suspend fun copyLegacyFile(item: MediaItemObj, folder: String): MediaItemObj? {
        val source = File(item.folderPath ?: return null, item.nameRaw ?: return null)
        val directory = File(folder).apply { mkdirs() }
        val target = uniqueFile(directory, restoreName ?: source.name)
        TransferProgress.target(transferProgressId, target.path)
        return try {
            VerifiedFileCopy.copy(
                source,
                target,
                item.size,
                onBytes = { TransferProgress.bytes(transferProgressId, it) },
                onVerifying = { TransferProgress.verifying(transferProgressId) }
            )
            scannedDestination(item, folder, target.name, Uri.fromFile(target))
        } catch (e: Exception) {
            target.delete()
            null
        }
    }

    /**
     * Tries a plain rename first. When that fails it copies and deletes the source; if the source
     * can't be deleted, the copy is removed and its path indexed so the library drops it.
     */
    private suspend fun moveLegacyFile(item: MediaItemObj, targetFolderPath: String): MediaItemObj? {
        val sourcePath = item.folderPath ?: return null
        val fileName = item.nameRaw ?: return null
        val source = File(sourcePath, fileName)

        if (!source.exists()) {
            LibraryDebugLog.mark(getApplication(), "move.legacy.skip", "id=${item.id} reason=missing_source path=${source.absolutePath}")
            return null
        }

        val target = File(targetFolderPath)
        if (!target.exists()) target.mkdirs()
        val destination = uniqueFile(target, restoreName ?: fileName)
        TransferProgress.target(transferProgressId, destination.path)

        val moved = source.renameTo(destination)
        LibraryDebugLog.mark(getApplication(), "move.legacy.result", "id=${item.id} moved=$moved target=${destination.absolutePath}")
        if (moved) {
            indexPath(source.absolutePath)
            return scannedDestination(item, targetFolderPath, destination.name, Uri.fromFile(destination))
        }

        val copied = copyLegacyFile(item, targetFolderPath) ?: return null
        if (!source.delete()) {
            File(targetFolderPath, copied.nameRaw ?: return null).delete()
            indexPath(File(targetFolderPath, copied.nameRaw!!).absolutePath)
            return null
        }
        indexPath(source.absolutePath)
        return copied
    }

    /**
     * In batch mode the path waits for finishBatchIndexing; otherwise it is scanned at once
     * without waiting for the result.
     */
    private fun indexPath(path: String) {
        val batch = batchIndexPaths
        if (batch != null) batch.add(path)
        else MediaScannerConnection.scanFile(getApplication(), arrayOf(path), null, null)
    }

    /**
     * Builds the item for a file just written. In batch mode it returns a provisional item whose
     * id comes from the fallback URI. Otherwise it waits up to 10 seconds for the scanner: a
     * scanned URI keeps the original id and re-reads metadata, and without one the fallback URI
     * and its derived id are used.
     */
    private suspend fun scannedDestination(original: MediaItemObj, folderPath: String, fileName: String, fallback: android.net.Uri): MediaItemObj {
        val context: Context = getApplication()
        val path = File(folderPath, fileName).absolutePath

        val batch = batchIndexPaths
        if (batch != null) {
            batch.add(path)
            return original.copy(
                id = MediaIdentity.externalId(fallback.toString()),
                uri = fallback,
                folderPath = folderPath,
                name = fileName.substringBeforeLast('.'),
                nameRaw = fileName,
                folderName = File(folderPath).name
            )
        }

        // Waits for the media scanner to index the file; null when it does not answer in time.
        val scanned = withTimeoutOrNull(10_000L) {
            suspendCancellableCoroutine<Uri?> { continuation ->
                MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, uri ->
                    if (continuation.isActive) continuation.resume(uri)
                }
            }
        }
        val uri = scanned ?: fallback
        val id = if (scanned != null) original.id else MediaIdentity.externalId(fallback.toString())
        val moved = original.copy(
            id = id,
            uri = uri,
            folderPath = folderPath,
            name = fileName.substringBeforeLast('.'),
            nameRaw = fileName,
            folderName = File(folderPath).name
        )
        return if (scanned != null) readMediaMetadata(context, moved, false) else moved
    }

    /**
     * Relative path of an absolute path under the primary external storage root, or null outside
     * it.
     */
    private fun toRelativePath(absolutePath: String): String? =
        MovePaths.primaryRelativePath(Environment.getExternalStorageDirectory().absolutePath, absolutePath)

    /**
     * Converts an absolute path to a document id under the primary storage root and makes it
     * relative to the tree's document id. A URI that is not a tree gives null instead of throwing.
     */
    private fun getRelativePathForTree(treeUri: Uri, absolutePath: String): String? {
        val storageRoot = Environment.getExternalStorageDirectory().absolutePath
        val sourceDocumentId = MovePaths.documentId(storageRoot, absolutePath) ?: return null
        val treeDocumentId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return null
        return MovePaths.relativeToTree(treeDocumentId, sourceDocumentId)
    }

    /**
     * Walks the relative path one segment at a time, reusing existing folders and creating missing
     * ones; blank segments from repeated separators are ignored. A failed creation returns null.
     */
    private fun getOrCreateFolder(treeUri: Uri, relativePath: String): DocumentFile? {
        var folder = DocumentFile.fromTreeUri(getApplication(), treeUri) ?: return null
        relativePath.split(File.separatorChar).filter { it.isNotBlank() }.forEach { segment ->
            folder = folder.findFile(segment) ?: folder.createDirectory(segment) ?: return null
        }
        return folder
    }

    private fun uniqueDocumentName(folder: DocumentFile, fileName: String): String =
        MoveFileNames.unique(fileName) { folder.findFile(it) != null }

    private fun uniqueFile(folder: File, fileName: String): File =
        File(folder, MoveFileNames.unique(fileName) { File(folder, it).exists() })

    /**
     * Closes progress every time, but publishes the receipt at most once per batch and never for
     * undo instances. With no entries any leftover backup is deleted; otherwise automation is told
     * the destination folders and an undo action is offered.
     */
    internal fun finishTransfer() {
        TransferProgress.finish(transferProgressId)
        if (undoTransfer || completionPublished) return
        completionPublished = true
        val entries = undoEntries.values.toList()
        undoEntries.clear()
        if (entries.isEmpty()) {
            TransferCompletion.finishWithoutReceipt(transferProgressId)
            overwriteBackup?.delete()
            return
        }
        val context: Application = getApplication()
        val repository = favorites
        val transferCopyOnly = copyOnly
        // The undo closure takes fixed copies of the context, repository, entries and copy mode,
        // so it does not depend on later changes to this instance.
        val undo: suspend () -> Unit = { undoTransfer(context, repository, entries, transferCopyOnly) }
        TransferAutomation.completed(
            application = context,
            destinations = entries.mapNotNull { it.destination.folderPath },
            copy = transferCopyOnly
        )
        TransferCompletion.offer(transferProgressId, transferCopyOnly, pendingAlbumName, entries, undo)
    }

    // Reverts completed transfers newest first, skipping entries that changed since; returns how many were restored.
    internal suspend fun undoCompletedTransfer(entries: List<TransferCompletion.Entry>, copied: Boolean): Int {
        val app = getApplication<Application>()
        val undoModel = MoveMediaViewModel(app, favorites)
        undoModel.undoTransfer = true
        val restored = Ref.IntRef()
        for (entry in entries.asReversed()) {
            val transferred = entry.destination
            // Entries whose destination changed since the transfer are left alone.
            if (!TransferCompletion.unchanged(app, entry)) continue
            try {
                undoModel.transferProgressId = TransferProgress.register(false, listOf(transferred), entry.original.folderPath ?: "")
                ScanTransferGuard.transfer(listOf(transferred), entry.original.folderPath ?: "", undoModel.transferProgressId) {
                    val originalFolder = entry.original.folderPath
                    if (originalFolder == null) return@transfer
                    // A copy is undone by recycling the copy; a move is undone by moving the item
                    // back.
                    undoCompletedTransferBlock(copied, entry, undoModel, transferred, restored, app)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                AppDiagnostics.report("transfer.undo", error)
            } finally {
                TransferProgress.finish(undoModel.transferProgressId)
            }
        }
        // The cache is cleared once after all entries, even if none were restored.
        MediaItemsCache.clear(app)
        return restored.element
    }

    /**
     * Resets every pending field and cancels preparation, but leaves copyOnly, movingItemIds and
     * the undo state for finishTransfer and the notifications.
     */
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

    /**
     * Preparation output: the items that still need to move, their ids, the blocked scope for
     * MoveQueue and the total bytes.
     */
    internal data class PreparedMove(
        val items: List<MediaItemObj>,
        val ids: Set<Long>,
        val scope: ScanTransferScope,
        val bytes: Long
    )

    /**
     * Summary of an organizer batch read from the worker instance after its queued request
     * finishes.
     */
    data class OrganizerMoveResult(
        val moved: Int,
        val skipped: Int,
        val canceled: Boolean,
        val conflictSkipped: List<MediaItemObj> = emptyList()
    )

    private companion object {
        @Deprecated("Do not use")
        const val MOVE_WAITING_FOR_PERMISSION = -1

        @Deprecated("Do not use")
        const val MOVE_FAILED = -2

        /**
         * 64 KiB read buffer for the document-tree copy and its verification pass.
         */
        private const val BUFFER_SIZE = 64 * 1024
    }
}
