package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.LibraryDebugLog
import app.iso.gk.utils.ScanTransferGuard
import app.iso.gk.utils.TransferProgress
import app.iso.gk.utils.readMediaMetadata
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MoveMediaViewModel(application: Application) : AndroidViewModel(application) {

    var batchIndexPaths: LinkedHashSet<String>? = null
    var batchMoved: MutableList<Pair<MediaItemObj, MediaItemObj>>? = null
    var copyOnly: Boolean = false
    var organizerProgress: ((Int, Int, String) -> Unit)? = null
    var progressMoved: Int = 0
    var skippedFiles: Int = 0
    var transferProgressId: Long = 0L
    val manualOrganizerKeys = LinkedHashSet<String>()
    var manualOrganizerRules: List<AutoOrganizeRule> = emptyList()
    private var destinationFolders: Map<String, String> = emptyMap()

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
            // Per-batch state is reset before each move, so results from the last batch are not
            // reused.
            batchIndexPaths = linkedSetOf()
            batchMoved = mutableListOf()
            manualOrganizerKeys.clear()
            // Enabled auto-organize rules apply only to real moves made without an organizer
            // progress callback.
            manualOrganizerRules = if (!copyOnly && organizerProgress == null) {
                AutoOrganizeStore.rules(getApplication<Application>()).filter { it.enabled }
            } else {
                emptyList()
            }
            try {
                moveItemsAfterScan(items, targetFolderPath, albumName)
            } finally {
                // NonCancellable makes sure every beginLibraryUpdate is paired with an end, even
                // when the transfer is cancelled.
                withContext(NonCancellable) { library.endLibraryUpdate() }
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
        organizerProgress?.invoke(
            progressMoved,
            skippedFiles,
            "Updating moved files in the library…"
        )
        TransferProgress.indexing(transferProgressId)
        var indexedCompletely = true
        val scanned = ConcurrentHashMap<String, Uri>()
        LibraryDebugLog.mark(app, "move.batch.index.start", "paths=${paths.size}")
        // For example, 300 paths are scanned as chunks of 128, 128 and 44.
        for (chunk in paths.chunked(128)) {
            // Each chunk gets 60 seconds; a timeout only marks indexing incomplete, and the
            // remaining chunks still run.
            val completed = withTimeoutOrNull(60_000L) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    val expected = chunk.size
                    val seen = java.util.concurrent.atomic.AtomicInteger()
                    try {
                        MediaScannerConnection.scanFile(app, chunk.toTypedArray(), null) { scannedPath, uri ->
                            if (uri != null) scanned[scannedPath] = uri
                            // The scanner calls back once per path, so the chunk ends only after
                            // every path has reported; the isActive check keeps a late callback
                            // from resuming twice.
                            if (seen.incrementAndGet() >= expected && continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        }
                    } catch (_: Exception) {
                        // If scanFile throws, resume at once so the chunk is not held until the
                        // timeout.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                    continuation.invokeOnCancellation { indexedCompletely = false }
                }
            }
            if (completed == null) indexedCompletely = false
        }
        for ((original, moved) in batchMoved.orEmpty()) {
            // The key must match the path the scanner reports; a missing folder or name becomes an
            // empty part.
            val movedPath = File(moved.folderPath ?: "", moved.nameRaw ?: "").absolutePath
            val uri = scanned[movedPath]
            // Without a URI from the scan, the item is recorded with the fields it had before
            // indexing.
            val indexed = uri?.let { app.readMediaMetadata(moved.copy(uri = it), false) } ?: moved
            recordMovedItem(original, indexed)
        }
        TransferProgress.indexed(transferProgressId, indexedCompletely)
        LibraryDebugLog.mark(app, "move.batch.indexed", "paths=${paths.size} indexed=${scanned.size}")
    }
}
