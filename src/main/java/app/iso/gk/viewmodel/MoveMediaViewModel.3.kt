package app.iso.gk.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.MoveQueue
import app.iso.gk.utils.TransferProgress
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class MoveMediaViewModel(
    application: Application,
    private val favorites: FavoritesRepository
) : AndroidViewModel(application) {
    private var transferProgressId: Long = 0

    private lateinit var pendingMoveItems: List<MediaItemObj>
    private lateinit var pendingTargetFolderPath: String
    private lateinit var pendingAlbumName: String
    private var copyOnly: Boolean = false
    private var recordOrganizerHistory: Boolean = false
    private lateinit var destinationFolders: Map<String, String>
    private lateinit var organizerProgress: (current: Int, total: Int, fileName: String) -> Unit
    private lateinit var organizerCurrentFile: (String, String) -> Unit
    private lateinit var organizerAllowed: () -> Boolean
    private lateinit var organizerSourceAllowed: (MediaItemObj) -> Boolean
    private var organizerMayPrompt: Boolean = false

    private val completedMoveIds: MutableSet<Long> = LinkedHashSet()
    private val conflictSkipped: MutableList<MediaItemObj> = ArrayList()
    private var skippedFiles = 0
    private var progressTotal = 0

    suspend fun moveOrganizerMatches(
        items: List<MediaItemObj>,
        destination: String,
        foreground: Boolean,
        allowed: () -> Boolean,
        copy: Boolean,
        organizerHistory: Boolean,
        destinationFolders: Map<String, String>,
        sourceAllowed: (MediaItemObj) -> Boolean,
        currentFile: (String, String) -> Unit,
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
        // The album name is the last path segment, e.g. "/sdcard/Pictures/Trips" gives "Trips".
        repository.pendingAlbumName = File(destination).name
        repository.progressTotal = items.size

        // Sizes must be known before registering, because TransferProgress.register takes
        // prepared.bytes.
        val prepared = withContext(Dispatchers.IO) {
            prepareMove(items, destination, destinationFolders)
        }

        // Registration happens before enqueueing so the queue receives a valid progress id.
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
        // Reports 0 of 0 so the caller shows a queued state before the job starts.
        progress(0, 0, if (copy) "Queued for copy" else "Queued for move")

        val requestId: Long
        try {
            requestId = MoveQueue.enqueue(
                context,
                prepared.ids,
                repository.transferProgressId,
                prepared.scope
            ) {
                repository.runMove(context, copy, items, destination, organizerHistory)
            }
        } catch (failure: Exception) {
            // If enqueueing fails, the registered progress entry is finished here before
            // rethrowing, because no queued job exists to finish it.
            repository.finishTransfer()
            throw failure
        }
        try {
            MoveQueue.await(requestId)
        } catch (cancelled: CancellationException) {
            // Cancellation cleanup only runs for organizer moves with destination folders;
            // otherwise the cancellation is rethrown without cancelling the registered progress.
            if (destinationFolders.isNotEmpty()) {
                TransferProgress.cancel(repository.transferProgressId)
                // Cleanup must finish even though the caller was cancelled.
                withContext(NonCancellable) { cleanupMove(requestId) }
            }
            throw cancelled
        }

        // Counts come from the worker instance, not this one. The completed count holds distinct
        // ids, since completedMoveIds is a set.
        return OrganizerMoveResult(
            repository.completedMoveIds.size,
            repository.skippedFiles,
            TransferProgress.shouldStop(repository.transferProgressId),
            repository.conflictSkipped.toList()
        )
    }
}
